/*
 * Stand-in for FlexibleAdapter's AbstractHeaderItem (5.0.0-rc3), shrunk name
 * eu.davidea.flexibleadapter.b.b: the base of the drawer's header, divider and footer rows.
 * Nothing beyond AbstractFlexibleItem (b.a) is needed by the launcher.
 */
package eu.davidea.flexibleadapter.b;

public abstract class b extends a {
}
