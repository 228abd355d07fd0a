/*
 * Stand-in for FlexibleAdapter's IFilterable (5.0.0-rc3, not generic), shrunk name
 * eu.davidea.flexibleadapter.b.d: a(String) = filter, true when the item matches the text.
 */
package eu.davidea.flexibleadapter.b;

public interface d {

    boolean a(String constraint);
}
