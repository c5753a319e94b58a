package com.alibaba.mobileim.channel.cloud.itf;

/**
 * Request that verifies the cloud sync password.
 */
public class CloudAuthQPwdRequest extends CloudBaseRequest {
}
