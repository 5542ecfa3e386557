package com.alsara.core.util;

/**
 * The core library's service object; AppConfig creates and holds the one instance.
 */
public final class CoreService {
}
