/*
 * Holds a single Comparator of ProcedurePage objects whose compare delegates to
 * ProcedureHelper._lambda$populatePriorAnswers$1, with INSTANCE as the only instance. Every other
 * method supplies Comparator's composition methods. Overloads typed with the j$ interfaces call
 * the matching $default$ method of Comparator$_CC, passing this. Overloads typed with
 * java.util.function convert their argument with the wrapper's convert and then call the j$
 * overload. Its structure matches the comparator used for populateAnswer; only the delegated
 * method differs.
 */
package com.ralbelor.helper;

import com.ralbelor.procedure.ProcedurePage;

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

public final class _$$Lambda$ProcedureHelper$hDuH3n_P8KOipucd9xZ_KmT5GKk implements Comparator {
    public static final _$$Lambda$ProcedureHelper$hDuH3n_P8KOipucd9xZ_KmT5GKk INSTANCE = new _$$Lambda$ProcedureHelper$hDuH3n_P8KOipucd9xZ_KmT5GKk();

    private _$$Lambda$ProcedureHelper$hDuH3n_P8KOipucd9xZ_KmT5GKk() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast, so anything that is not a ProcedurePage throws
        // ClassCastException; the ordering itself comes from the delegated method.
        return ProcedureHelper._lambda$populatePriorAnswers$1((ProcedurePage) obj, (ProcedurePage) obj2);
    }

    @Override // java.util.Comparator
    public Comparator reversed() {
        // Returns a comparator derived from this one by Comparator$_CC, passing this singleton.
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override // java.util.Comparator
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override // java.util.Comparator
    public Comparator thenComparing(java.util.function.Function function) {
        // The standard-library Function is converted first, so both thenComparing routes reach the
        // same Comparator$_CC helper.
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function));
    }

    @Override // java.util.Comparator
    public Comparator thenComparing(java.util.function.Function function, Comparator comparator) {
        // Converts the key function the same way and passes the tie-breaking comparator through
        // unchanged.
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function), comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    @Override // java.util.Comparator
    public Comparator thenComparingDouble(java.util.function.ToDoubleFunction toDoubleFunction) {
        // The primitive-key variants follow the same pattern: convert the standard-library
        // function, then call the j$ overload above.
        return thenComparingDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(toDoubleFunction));
    }

    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    @Override // java.util.Comparator
    public Comparator thenComparingInt(java.util.function.ToIntFunction toIntFunction) {
        // Converts the ToIntFunction and forwards it to the j$ thenComparingInt.
        return thenComparingInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(toIntFunction));
    }

    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }

    @Override // java.util.Comparator
    public Comparator thenComparingLong(java.util.function.ToLongFunction toLongFunction) {
        // Converts the ToLongFunction and forwards it to the j$ thenComparingLong.
        return thenComparingLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(toLongFunction));
    }
}
