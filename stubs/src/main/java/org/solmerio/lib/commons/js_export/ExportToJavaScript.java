// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.js_export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a class whose structure is exported to JavaScript. */
@Target(ElementType.TYPE)
public @interface ExportToJavaScript {
}
