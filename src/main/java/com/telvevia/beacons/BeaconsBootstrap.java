/*
 * Kroll calls bootstrap, which delegates straight to the native nativeBootstrap method.
 */
package com.telvevia.beacons;

import org.appcelerator.kroll.KrollExternalModule;

public class BeaconsBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();

}
