/*
 * Common contract of a platform: the id it is looked up by.
 */
package com.valretix.platform.core;

public interface IPlatform {

    String getId();
}
