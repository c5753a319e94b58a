package com.alibaba.mobileim.tribe;

/**
 * 群服务，从YWIMCore.getTribeService获取
 */
public interface IYWTribeService {
}
