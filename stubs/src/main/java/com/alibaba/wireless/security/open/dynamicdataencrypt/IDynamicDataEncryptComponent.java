// Stand-in for the security guard SDK (not served by any registry): reversible encryption of strings.
package com.alibaba.wireless.security.open.dynamicdataencrypt;

public interface IDynamicDataEncryptComponent {

    String dynamicEncrypt(String data);

    String dynamicDecrypt(String data);
}
