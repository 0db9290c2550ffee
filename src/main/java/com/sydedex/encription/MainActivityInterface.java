/*
 * Single method through which a message string reaches its implementer.
 */
package com.sydedex.encription;

public interface MainActivityInterface {

    void setMessage(String message);
}
