package com.alibaba.mobileim.tribe;

/**
 * 群管理，旧接口，请使用IYWTribeService
 */
@Deprecated
public interface YWTribeManager extends IYWTribeService {
}
