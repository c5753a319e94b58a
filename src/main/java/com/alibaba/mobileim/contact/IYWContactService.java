package com.alibaba.mobileim.contact;

/**
 * 联系人服务
 */
public interface IYWContactService {
}
