// Stands in for the Titanium SDK's KrollExternalModule: a module that bootstraps itself.
package org.appcelerator.kroll;

public interface KrollExternalModule {
    void bootstrap();
}
