/*
 * Stand-in for FlexibleAdapter's IExpandable (5.0.0-rc3), shrunk name eu.davidea.flexibleadapter.b.c:
 * an item with sub-items that the adapter inserts after it (expand) or takes out (collapse).
 * b() = isExpanded, a(boolean) = setExpanded, c() = getExpansionLevel, d() = getSubItems.
 */
package eu.davidea.flexibleadapter.b;

import java.util.List;

public interface c extends e {

    boolean b();

    void a(boolean expanded);

    int c();

    List<? extends e> d();
}
