/*
 * Orders QuestionnairesFragment.Icon values by passing each pair to a static method on
 * CMQuestionnairesFragment, and exposes one shared instance so callers never build their own. The
 * other methods send Comparator's chaining operations to the j$ Comparator$_CC helpers. Overloads
 * that take java.util.function types first convert them to the matching j$ type and then call the
 * j$ overload, so both function families build chains the same way.
 */
package com.ralbelor.fragment;

import j$.$r8$wrapper$java$util$function$Function$_V_WRP;
import j$.$r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP;
import j$.$r8$wrapper$java$util$function$ToIntFunction$_V_WRP;
import j$.$r8$wrapper$java$util$function$ToLongFunction$_V_WRP;
import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

public final class IconComparator implements Comparator {
    /**
     * The one shared comparator; it has no fields, so a single instance can serve every caller.
     */
    public static final IconComparator INSTANCE = new IconComparator();

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private IconComparator() {
    }

    /**
     * Both arguments are cast to QuestionnairesFragment.Icon, so passing any other type throws
     * ClassCastException before any comparison runs.
     */
    public int compare(Object left, Object right) {
        return CMQuestionnairesFragment._lambda$setUpIconView$0((QuestionnairesFragment.Icon) left, (QuestionnairesFragment.Icon) right);
    }

    /**
     * Returns a comparator that flips this one's order, built by the j$ helper around this
     * instance.
     */
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    /**
     * Converts the java.util.function key extractor to the j$ Function and then calls the overload
     * above, so the chained comparator is built the same way for both function types.
     */
    public Comparator thenComparing(java.util.function.Function function) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function));
    }

    public Comparator thenComparing(java.util.function.Function function, Comparator comparator) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function), comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    public Comparator thenComparingDouble(java.util.function.ToDoubleFunction toDoubleFunction) {
        return thenComparingDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(toDoubleFunction));
    }

    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    public Comparator thenComparingInt(java.util.function.ToIntFunction toIntFunction) {
        return thenComparingInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(toIntFunction));
    }

    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }

    public Comparator thenComparingLong(java.util.function.ToLongFunction toLongFunction) {
        return thenComparingLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(toLongFunction));
    }
}
