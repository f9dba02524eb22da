// Stands in for the Titanium SDK's Kroll annotations, which mark what JS sees of a proxy.
package org.appcelerator.kroll.annotations;

public @interface Kroll {
    @interface module {
        String[] propertyAccessors() default {};
    }

    @interface constant {
    }

    @interface method {
        boolean runOnUiThread() default false;
    }

    @interface getProperty {
        boolean runOnUiThread() default false;
    }

    @interface setProperty {
    }

    @interface argument {
        boolean optional() default false;
    }
}
