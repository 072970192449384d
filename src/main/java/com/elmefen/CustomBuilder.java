package com.elmefen;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the shown state of the SDK's builder dialogs; AdControl resets it when the ad is destroyed.
 */
public class CustomBuilder {

	public static AtomicBoolean isShown = new AtomicBoolean(false);
}
