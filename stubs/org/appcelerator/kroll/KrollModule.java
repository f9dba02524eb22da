// Stands in for the Titanium SDK's KrollModule: the proxy that JS gets from require().
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy {
}
