/*
 * Stand-in for the licence library, which cannot be had here: decides which module names a
 * licence may name.
 */
package com.zaltetia.srvlic.android.licensevalidate.name;

public interface IModuleNameComparer {
	boolean isLegalModuleName(String moduleName);
}
