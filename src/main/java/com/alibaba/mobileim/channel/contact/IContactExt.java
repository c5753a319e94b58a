package com.alibaba.mobileim.channel.contact;

/**
 * One extra display item of a contact profile.
 */
public interface IContactExt {
}
