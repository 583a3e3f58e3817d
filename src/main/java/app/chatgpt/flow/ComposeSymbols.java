/*
 * Resolves the short class, method and field keys that callers use to the names found in the
 * loaded code, using one alias table per known build. select creates a candidate for each build
 * number, starting at 2_632_815, and keeps the first whose table passes a reflective probe against
 * the given class loader. After that, type, method, methodOwner, methodName and field all look up
 * through the chosen map. A key with no entry is used unchanged as the real name. The build
 * predicates let callers branch on call signatures that differ between groups of builds.
 */
package app.chatgpt.flow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ComposeSymbols {
    /**
     * The lowest build number that usesSharedGradient accepts. select passes the same constant
     * when it creates that candidate, so the table and the predicate cannot drift apart.
     */
    static final int BUILD_WITH_SHARED_GRADIENT = 2_631_421;

    /**
     * The number paired with whichever table matched in select. It is never read from the loaded
     * code itself, and it is what the uses* predicates compare against.
     */
    final int build;

    private final ClassLoader loader;
    /**
     * Keys take three forms: "type" for a class, "type#method" for a method, and "type.field" for
     * a field. A method value is a full "owner#name" address, so it can move the method onto a
     * different class than its key's type. An empty map means every key is its own real name.
     */
    private final Map<String, String> names;

    private ComposeSymbols(ClassLoader loader, int build, Map<String, String> names) {
        this.loader = loader;
        this.build = build;
        this.names = names;
    }

    /**
     * Candidates are probed in a fixed order and the first match wins, so if two tables could both
     * pass the probe, the one listed earlier is used. For example, when only the 2_631_424 names
     * exist, eight candidates fail before gradient424 is returned. That result has
     * usesSharedGradient true and uses321Signatures false.
     */
    static ComposeSymbols select(ClassLoader loader) throws ReflectiveOperationException {
        ComposeSymbols latest = new ComposeSymbols(loader, 2_632_815, BUILD_2632815);
        if (latest.matches()) return latest;
        ComposeSymbols previous = new ComposeSymbols(loader, 2_632_129, BUILD_2632129);
        if (previous.matches()) return previous;
        ComposeSymbols first321 = new ComposeSymbols(loader, 2_632_128, BUILD_2632128);
        if (first321.matches()) return first321;
        ComposeSymbols last320 = new ComposeSymbols(loader, 2_632_116, BUILD_2632116);
        if (last320.matches()) return last320;
        ComposeSymbols first320 = new ComposeSymbols(loader, 2_632_100, BUILD_2632100);
        if (first320.matches()) return first320;
        ComposeSymbols gradient432 = new ComposeSymbols(loader, 2_631_432, BUILD_2631432);
        if (gradient432.matches()) return gradient432;
        ComposeSymbols gradient431 = new ComposeSymbols(loader, 2_631_431, BUILD_2631431);
        if (gradient431.matches()) return gradient431;
        ComposeSymbols gradient428 = new ComposeSymbols(loader, 2_631_428, BUILD_2631428);
        if (gradient428.matches()) return gradient428;
        ComposeSymbols gradient424 = new ComposeSymbols(loader, 2_631_424, BUILD_2631424);
        if (gradient424.matches()) return gradient424;
        ComposeSymbols shared = new ComposeSymbols(loader, BUILD_WITH_SHARED_GRADIENT, BUILD_2631421);
        if (shared.matches()) return shared;
        // With no aliases, the probe passes only if classes literally named g5i0 and o500 are
        // loadable. This candidate is still tried before 2_630_717 and 2_630_718.
        ComposeSymbols unaliased = new ComposeSymbols(loader, 2_630_709, Collections.emptyMap());
        if (unaliased.matches()) return unaliased;
        ComposeSymbols build717 = new ComposeSymbols(loader, 2_630_717, BUILD_2630717);
        if (build717.matches()) return build717;
        ComposeSymbols build718 = new ComposeSymbols(loader, 2_630_718, BUILD_2630718);
        if (build718.matches()) return build718;
        // Reached only after every candidate's probe returned false. Because
        // ClassNotFoundException is a ReflectiveOperationException, callers can handle it together
        // with lookup failures.
        throw new ClassNotFoundException("No Compose mapping matched builds 2630709, 2630717, 2630718, "
                + "2631421, 2631424, 2631428, 2631431, 2631432, 2632100, 2632116, 2632128, 2632129 or 2632815");
    }

    /**
     * True for 2_631_421, 2_631_424, 2_631_428, 2_631_431 and 2_631_432, plus every build
     * uses321Signatures accepts. Of the candidates select can return, only 2_630_709, 2_630_717
     * and 2_630_718 give false.
     */
    boolean usesSharedGradient() {
        return build == BUILD_WITH_SHARED_GRADIENT || build == 2_631_424 || build == 2_631_428
                || build == 2_631_431 || build == 2_631_432 || uses321Signatures();
    }

    /**
     * Covers 2_632_100, 2_632_116, 2_632_128 and 2_632_129, and chains to uses328Signatures. Each
     * narrower predicate therefore implies the wider ones above it.
     */
    boolean uses321Signatures() {
        return build == 2_632_100 || build == 2_632_116 || build == 2_632_128
                || build == 2_632_129 || uses328Signatures();
    }

    /**
     * Only the 2_632_815 table satisfies this, and that table also satisfies both wider
     * predicates.
     */
    boolean uses328Signatures() {
        return build == 2_632_815;
    }

    /**
     * A class alias alone is enough to return true, even when the method itself keeps its name. It
     * only checks the map, never whether the class or method can actually be loaded.
     */
    boolean hasAlias(String type, String method) {
        return names.containsKey(type) || names.containsKey(type + "#" + method);
    }

    /**
     * The probe requires g5i0 to resolve to an interface that o500's class implements. That
     * interface must also have a public method, declared or inherited, that takes one argument of
     * the interface type and returns the same type. The method name comes from the table, so
     * builds with a "g5i0#C" alias probe for their own name while the others probe for "C".
     */
    private boolean matches() {
        try {
            Class<?> adaptive = type("g5i0");
            return adaptive.isInterface()
                    && adaptive.isAssignableFrom(type("o500"))
                    && adaptive.getMethod(methodName("g5i0", "C"), adaptive).getReturnType() == adaptive;
        } catch (ReflectiveOperationException error) {
            // A missing class or a missing method both land here, and either one only disqualifies
            // this candidate so select moves on to the next.
            return false;
        }
    }

    /**
     * The class is loaded with initialize set to false, so its static initializers do not run
     * here. An unmapped key is passed through as is, so full names like "io.sentry.compose.e" work
     * the same way as short keys.
     */
    Class<?> type(String obfuscated) throws ClassNotFoundException {
        return Class.forName(names.getOrDefault(obfuscated, obfuscated), false, loader);
    }

    /**
     * The owner part of the address is passed through type() again. An owner that is itself a
     * class key would therefore be remapped a second time. getDeclaredMethod sees only methods
     * declared on that exact class, of any visibility, and the result is not made accessible here.
     * For example, with the 2_632_815 table, method("qod1", "d") loads class j4m and looks up
     * invoke.
     */
    Method method(String type, String method, Class<?>... parameters) throws ReflectiveOperationException {
        String address = methodAddress(type, method);
        // The first '#' splits the owner from the name. Without an alias the address is
        // "type#method", so the owner is the key's own type.
        int separator = address.indexOf('#');
        Class<?> owner = type(address.substring(0, separator));
        return owner.getDeclaredMethod(address.substring(separator + 1), parameters);
    }

    /**
     * Gives the class a method lives on after aliasing, which can differ from the class type(type)
     * returns when only the method key is aliased.
     */
    Class<?> methodOwner(String type, String method) throws ClassNotFoundException {
        String address = methodAddress(type, method);
        return type(address.substring(0, address.indexOf('#')));
    }

    /**
     * Works on the same address as method, so the returned name always matches the one method
     * would look up.
     */
    String methodName(String type, String method) {
        String address = methodAddress(type, method);
        return address.substring(address.indexOf('#') + 1);
    }

    /**
     * Falls back to the unaliased "type#method" string, so every address contains a '#'.
     */
    private String methodAddress(String type, String method) {
        String identity = type + "#" + method;
        return names.getOrDefault(identity, identity);
    }

    /**
     * Only the field name is aliased, through the "type.field" key. The class still comes from
     * type(type), so a field alias never moves the field to another class. For example,
     * "androidx.compose.ui.node.LayoutNode.N1" maps to "P1" or "R1" depending on the table.
     */
    Field field(String type, String field) throws ReflectiveOperationException {
        Field declared = type(type).getDeclaredField(names.getOrDefault(type + "." + field, field));
        // Made accessible so callers can read or write non-public fields without doing it
        // themselves.
        declared.setAccessible(true);
        return declared;
    }

    /**
     * Runs during class initialization for every table below. A malformed entry therefore fails
     * initialization of the whole class rather than just one candidate.
     */
    private static Map<String, String> aliases(String... values) {
        Map<String, String> result = new HashMap<>();
        for (String value : values) {
            // Each entry must contain a space: the key is everything before the first one, and the
            // value is everything after it. An entry without a space makes substring throw. A
            // repeated key keeps the later value.
            int separator = value.indexOf(' ');
            result.put(value.substring(0, separator), value.substring(separator + 1));
        }
        // Wrapped so that no caller can change a table after the build has been chosen.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Here "cja0" has a class alias and "cja0#x" has its own address. The method lookup uses x5w#h
     * from the method key, not from the class alias.
     */
    private static final Map<String, String> BUILD_2630717 = aliases("g5i0 u2i0", "a1q c0q", "k771 r971",
            "pib0 lhb0", "akf kjf", "yjf jjf", "f5i0 t2i0", "b600 y400", "wjf hjf", "ec60 x960",
            "qwj0 guj0", "ew2 dw2", "sw2 rw2", "y6x v6x", "p550 e350", "vox0 rqx0", "x3t0 i5t0",
            "isv0 tbx0", "mut cut", "cja0 x5w", "cja0#x x5w#h", "o500 m400", "io.sentry.compose.e io.sentry.compose.d",
            "bl7#F kga0#E", "bl7#q vla0#i", "kha0#a0 rp41#U", "qwj0#e1 guj0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 P1", "qod1 o2e1", "xwa jxa", "t0u f0u",
            "tzt hzt", "yd01 dg01", "tpb0 nob0", "ijn0 jkn0", "j3c1 z5c1", "nst xrt", "dt51 kv51",
            "lqf0 bia0", "ppe jbv", "grf1#e fvf1#h", "x6z0 h9z0", "bu00 ms00", "au00 ls00",
            "au00#W0 ls00#X0", "vb6 gc6", "p5y0 n7y0", "r5y0 p7y0", "nje#d ij70#a",
            "z9q y8q", "a181#H cwq#b", "sz2#l g1q#x", "kff0 ydf0", "yau tau",
            "nt51 uv51", "ot51 vv51", "pt51 wv51", "h3w0#a gex0#b", "xa01 dd01",
            "kfi0 xci0", "nei0 eci0", "aq00#h bia0#n", "fy91#f r7u#d",
            "nbf1 cif1", "nqe1 tve1", "vof1#b qsf1#p", "umt0#m eo2#A", "umt0#n eo2#B");

    /**
     * In this table "sw2" maps to ew2, which is also a key. type() looks up only once, so
     * type("sw2") still loads ew2 rather than rv2.
     */
    private static final Map<String, String> BUILD_2630718 = aliases("g5i0 i2i0", "a1q a0q", "k771 aa71", "pib0 rgb0",
            "akf djf", "yjf cjf", "f5i0 h2i0", "b600 u400", "wjf ajf", "ec60 k960", "qwj0 jtj0",
            "ol2 il2", "ew2 rv2", "sw2 ew2", "y6x k6x", "p550 y250", "vox0 vpx0", "x3t0 h5t0",
            "isv0#a fo00#k", "mut wtt", "cja0#x p4t#w", "o500 h400",
            "io.sentry.compose.e io.sentry.compose.d", "bl7#F q381#j0", "bl7#q t1g#p",
            "kha0#a0 yso#u0", "qwj0#e1 jtj0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 P1", "qod1#f d3e1#h", "qod1#d d3e1#f",
            "xwa wwa", "t0u b0u", "tzt dzt", "yd01 eg01", "tpb0 snb0", "ijn0 xjn0",
            "j3c1 r5c1", "nst urt", "dt51 hw51", "lqf0#J fo00#w", "ppe pu1", "grf1#e jwf1#a",
            "x6z0 y7z0", "bu00 ks00", "au00 js00", "au00#W0 js00#X0", "vb6 ob6",
            "p5y0 b6y0", "r5y0 d6y0", "nje#d mbd1#b", "z9q q8q", "a181#H jq41#d",
            "sz2#l i9x0#x", "kff0 fdf0", "yau mau", "nt51 rw51", "ot51 sw51", "pt51 tw51",
            "h3w0#a kaz0#b", "xa01 yc01", "kfi0 fci0", "nei0 kbi0", "aq00#h jot0#e",
            "fy91#f q381#d", "nbf1#c ajf1#a", "nqe1 qve1", "vof1#b zsf1#c", "umt0#m z8e0#z",
            "umt0#n z8e0#A");

    /**
     * From this table on, "ol2" and several method keys such as "ol2#s" get explicit addresses.
     */
    private static final Map<String, String> BUILD_2631421 = aliases("g5i0 tvj0", "a1q hwq", "k771 zy91",
            "pib0 r2d0", "akf iyf", "yjf gyf", "f5i0 svj0", "b600 se10", "wjf eyf",
            "ec60 bl70", "qwj0 bol0", "ol2 mt2", "ol2#s mt2#r", "ew2 t43", "sw2 f53",
            "y6x mdy", "p550 xd60", "vox0 lb01", "x3t0#c mv70#K", "isv0#a bz10#l",
            "mut#f fvu#g", "cja0#x mnp#t", "o500 ge10", "io.sentry.compose.e io.sentry.compose.d",
            "bl7#F l701#v", "kha0#a0 q6b#T", "qwj0#e1 bol0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 R1", "qod1#f aii1#d", "qod1#d aii1#b",
            "xwa x4b", "t0u q1v", "yd01 q231", "tpb0 r9d0", "ijn0 eop0", "j3c1 d0f1",
            "nst itu", "dt51 zk81", "lqf0#J c901#F", "grf1#e ubi1#d", "x6z0 vu11",
            "bu00 g320", "au00 f320", "vb6#z ggk#x", "p5y0 xs01", "r5y0 zs01",
            "sz2#l r9a#f", "yau dcv", "nt51 il81", "ot51 jl81", "xa01#f h031#e",
            "kfi0 b7k0", "nei0 g6k0", "aq00#h t761#d", "fy91#f mm11#e",
            "nbf1#c f9h1#f", "nqe1 gxh1", "vof1#b q6i1#h");

    /**
     * This table adds class keys like "ewj0", "p4b", "v0v" and "g780", which the older tables
     * leave unmapped.
     */
    private static final Map<String, String> BUILD_2631424 = aliases("g5i0 jwj0", "a1q ivq", "k771 p0a1",
            "pib0 t3d0", "akf mxf", "yjf kxf", "f5i0 iwj0", "b600 gd10", "wjf ixf",
            "ec60 kk70", "qwj0 hpl0", "ol2 mt2", "ol2#s mt2#r", "ew2 u43", "sw2 h53",
            "y6x lby", "p550 tc60", "vox0 eb01", "x3t0#c hrw0#w", "isv0#a emp#f",
            "mut#f fuu#g", "cja0#x h701#p", "o500 vc10", "io.sentry.compose.e io.sentry.compose.d",
            "bl7#F sza1#u", "kha0#a0 y6b#a0", "qwj0#e1 hpl0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 R1", "qod1#f hli1#h", "qod1#d hli1#f",
            "xwa g5b", "ewj0 uwj0", "p4b z4b", "t0u i0v", "yd01 u131", "tpb0 sad0",
            "ijn0 opp0", "j3c1 l2f1", "nst hsu", "dt51 nm81", "lqf0#J mm91#q0",
            "grf1#e yfi1#a", "x6z0 iu11", "bu00 d220", "au00 c220", "au00#W0 c220#X0",
            "vb6#z ndg#w", "p5y0 ls01", "r5y0 ns01", "sz2#l fnj0#c", "yau yav",
            "nt51 wm81", "ot51 xm81", "xa01#f iz21#e", "kfi0 w7k0", "nei0 a7k0",
            "nbf1#c bfh1#b", "v0v lzu", "wnd0 zs11", "g780 dcw", "yz6 zod0",
            "zsa0 dta0", "om50 ml50", "c1c0#o yu70#k");

    /**
     * Unlike the 2_631_424 table, "yz6" is aliased only for its invoke method here, so type("yz6")
     * is not remapped.
     */
    private static final Map<String, String> BUILD_2631428 = aliases("g5i0 dvj0", "a1q mvq", "k771 h1a1",
            "pib0 a3d0", "akf qxf", "yjf oxf", "f5i0 cvj0", "b600 sc10", "wjf mxf",
            "ec60 uj70", "qwj0 vnl0", "ol2 ct2", "ol2#s ct2#r", "ew2 m43", "sw2 z43",
            "y6x hby", "p550 fc60", "vox0 lb01", "x3t0#c fn91#L", "isv0#a rwa1#w",
            "mut#f auu#g", "cja0#x lg71#r", "o500 hc10", "io.sentry.compose.e io.sentry.compose.d",
            "bl7#F nrw0#w", "kha0#a0 o8b1#k0", "qwj0#e1 vnl0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 R1", "qod1#f mmi1#c", "qod1#d mmi1#a",
            "xwa r5b", "ewj0 ovj0", "p4b i5b", "t0u b0v", "yd01 i331", "tpb0 aad0",
            "ijn0 kop0", "j3c1 t4f1", "nst esu", "dt51 fn81", "lqf0#J o8b1#S", "grf1#e fei1#b",
            "x6z0 rv11", "bu00 q120", "au00 p120", "au00#W0 p120#X0", "vb6#z ndg#w",
            "p5y0 bt01", "r5y0 dt01", "sz2#l xwq#f", "yau oav", "nt51 on81", "ot51 pn81",
            "xa01#f u031#e", "kfi0 m6k0", "nei0 p5k0", "fy91#f rwa1#c",
            "nbf1#c u6h1#a", "v0v gzu", "wnd0 mu11", "g780 cbd0", "yz6#invoke q8g1#I",
            "zsa0 psa0", "om50 wk50", "c1c0#o fn91#r");

    /**
     * In this table "au00#W0" keeps the name W0 on its new owner, whereas the neighbouring tables
     * rename it to X0.
     */
    private static final Map<String, String> BUILD_2631431 = aliases("g5i0 yuj0", "a1q qvq", "k771 i1a1",
            "pib0 o1d0", "akf kxf", "yjf ixf", "f5i0 xuj0", "b600 id10", "wjf gxf",
            "ec60 hj70", "qwj0 rnl0", "ol2 et2", "ol2#s et2#r", "ew2 n43", "sw2 z43",
            "y6x gcy", "p550 ec60", "vox0 pc01", "x3t0#c qvc1#B", "isv0#a d0b1#k",
            "mut#f cvu#g", "cja0#x y1w0#a0", "o500 wc10", "io.sentry.compose.e io.sentry.compose.d",
            "bl7#F sy80#x", "kha0#a0 hf71#V", "qwj0#e1 rnl0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 R1", "qod1#f jmi1#h", "qod1#d jmi1#f",
            "xwa p3b", "ewj0 kvj0", "p4b j3b", "t0u p1v", "yd01 c331", "tpb0 l8d0",
            "ijn0 znp0", "j3c1 w2f1", "nst etu", "dt51 bm81", "lqf0#J ga01#t", "grf1#e qhi1#c",
            "x6z0 nv11", "bu00 v120", "au00 u120", "au00#W0 u120#W0", "vb6#z mfk#x",
            "p5y0 tt01", "r5y0 vt01", "sz2#l wwq#c", "yau zbv", "nt51 km81", "ot51 lm81",
            "xa01#f q031#e", "kfi0 i6k0", "nei0 p5k0", "nbf1#c qgh1#k", "v0v t0v",
            "wnd0 rrl", "g780 xpf", "yz6#invoke zt31#I", "zsa0 csa0", "om50 cl50",
            "c1c0#o b5b#v");

    /**
     * Three method keys on different types, "isv0#a", "cja0#x" and "c1c0#o", all resolve to
     * methods of the same class here.
     */
    private static final Map<String, String> BUILD_2631432 = aliases("g5i0 j0k0", "a1q pyq", "k771 j9a1",
            "pib0 c7d0", "akf o0g", "yjf m0g", "f5i0 i0k0", "b600 wf10", "wjf k0g",
            "ec60 ro70", "qwj0 dtl0", "ol2 kt2", "ol2#s kt2#r", "ew2 p43", "sw2 c53",
            "y6x mey", "p550 gh60", "vox0 bi01", "x3t0#c dg61#B", "isv0#a qm71#i",
            "mut#f gxu#g", "cja0#x qm71#x", "o500 lf10", "io.sentry.compose.e io.sentry.compose.d",
            "bl7#F hsk0#x", "kha0#a0 t4b1#V", "qwj0#e1 dtl0#d1",
            "androidx.compose.ui.node.LayoutNode.N1 R1", "qod1#f zti1#c", "qod1#d zti1#a",
            "xwa r6b", "ewj0 u0k0", "p4b k6b", "t0u h3v", "yd01 f931", "tpb0 ged0",
            "ijn0 vtp0", "j3c1 ncf1", "nst hvu", "dt51 ct81", "lqf0#J sgb1#W", "grf1#e nli1#c",
            "x6z0 i121", "bu00 m520", "au00 l520", "au00#W0 l520#X0", "vb6#z qgg#w",
            "p5y0 oz01", "r5y0 qz01", "sz2#l zzq#q", "yau tdv", "nt51 lt81", "ot51 mt81",
            "xa01#f r631#e", "kfi0 mbk0", "nei0 sak0", "nbf1#c pdh1#b", "v0v m2v",
            "wnd0 usu0", "g780 b41", "yz6#invoke vfg1#I", "zsa0 zwa0", "om50 dq50",
            "c1c0#o qm71#o");

    /**
     * From this table on, "g5i0#C" is aliased, so matches() probes for a method named A instead of
     * C. This table has no entry for "io.sentry.compose.e", so that class loads under its own
     * name.
     */
    private static final Map<String, String> BUILD_2632100 = aliases("g5i0 dtn0", "g5i0#C dtn0#A", "a1q jlr",
            "k771 n4c1", "pib0 nvg0", "akf w7g", "yjf v7g", "f5i0 ctn0", "b600 h150", "wjf t7g", "ec60 uab0", "qwj0 bnp0", "qwj0#R bnp0#Q",
            "ol2 sv2", "ol2#s sv2#q", "ol2#o sv2#n", "ew2 o63", "sw2 c73", "y6x q7z", "p550 y3a0", "vox0 pc21", "x3t0#c qtf0#v",
            "isv0#a jx11#a", "mut#f nov#g", "cja0#x ytp#K", "o500 w050", "bl7#F kf81#F", "kha0#a0 z5d1#y0",
            "qwj0#e1 bnp0#c1", "androidx.compose.ui.node.LayoutNode.N1 R1",
            "qod1#f v0l1#f", "qod1#d ptn0#invoke", "xwa hcb", "ewj0 qtn0", "p4b wbb", "t0u vuv", "t0u#l vuv#m",
            "yd01 f751", "tpb0 j2h0", "ijn0 tcr0", "j3c1 kfh1", "nst pmv", "dt51 uqa1",
            "lqf0#J orx#A", "grf1#e bzj1#i", "x6z0 xx31", "bu00 sp50", "au00 rp50", "au00#W0 rp50#W0",
            "au00#w1 rp50#v1", "vb6#z eog#v", "p5y0 gv21", "r5y0 iv21", "sz2#l rqj1#g",
            "yau i5w", "nt51 dra1", "ot51 era1", "xa01#f s451#f", "kfi0 w4o0",
            "fy91#f lvx0#f", "nbf1#c ouk1#b", "v0v auv", "wnd0 if60", "g780 r51",
            "yz6#invoke t1z#I", "zsa0 ole0", "om50 qc90", "c1c0#o mqj0#l");

    /**
     * Like the 2_632_100 table, this one also omits "io.sentry.compose.e", and it adds "xx91".
     */
    private static final Map<String, String> BUILD_2632116 = aliases("g5i0 ayn0", "g5i0#C ayn0#A", "a1q lrr",
            "k771 tac1", "pib0 y0h0", "akf y8g", "yjf x8g", "f5i0 zxn0", "b600 p850", "wjf v8g", "ec60 ahb0", "qwj0 vrp0", "qwj0#R vrp0#Q",
            "ol2 dw2", "ol2#s dw2#q", "ol2#o dw2#n", "ew2 h73", "sw2 v73", "y6x jdz", "p550 daa0", "vox0 mh21",
            "x3t0#c dqo0#A", "isv0#a zj01#h", "mut#f uuv#g", "cja0#x jsi1#o", "o500 f850", "bl7#F r5o0#E",
            "kha0#a0 owb1#f0", "qwj0#e1 vrp0#c1", "androidx.compose.ui.node.LayoutNode.N1 I1",
            "qod1#f n8l1#d", "qod1#d pyn0#invoke", "xwa ocb", "ewj0 qyn0", "p4b ecb", "t0u a1w", "t0u#l a1w#m",
            "yd01 jc51", "tpb0 a8h0", "ijn0 bir0", "j3c1 elh1", "nst htv", "dt51 dxa1",
            "lqf0#J iy7#k0", "grf1#e sbk1#l", "x6z0 w241", "bu00 ax50", "au00 zw50", "au00#W0 zw50#W0",
            "au00#w1 zw50#v1", "vb6#z npg#w", "p5y0 zz21", "r5y0 c031", "sz2#l mg1#f", "yau obw",
            "nt51 mxa1", "ot51 nxa1", "xa01#f s951#f", "kfi0 v9o0", "fy91#f jd21#a",
            "nbf1#c i2l1#a", "v0v a0w", "wnd0 dm60", "yz6#invoke gjd1#J", "zsa0 ire0",
            "om50 wi90", "c1c0#o ks91#l", "xx91 m4a1", "g780 ivn");

    /**
     * This table maps "qod1#d" to an invoke method on a class separate from the one "qod1#f" uses.
     */
    private static final Map<String, String> BUILD_2632128 = aliases("g5i0 r0o0", "g5i0#C r0o0#A", "a1q rqr",
            "k771 mec1", "pib0 x3h0", "akf s9g", "yjf r9g", "f5i0 q0o0", "b600 o850", "wjf p9g", "ec60 dib0", "qwj0 zup0", "qwj0#R zup0#Q",
            "ol2 mv2", "ol2#s mv2#q", "ol2#o mv2#n", "ew2 l63", "sw2 a73", "y6x sdz", "p550 oba0", "vox0 xl21",
            "x3t0#c m9j1#t", "isv0#a fss#h", "mut#f nuv#g", "cja0#x ix7#s", "o500 d850", "bl7#F bq81#Q",
            "kha0#a0 ix7#J", "qwj0#e1 zup0#c1", "androidx.compose.ui.node.LayoutNode.N1 Q1",
            "qod1#f hdl1#g", "qod1#d e1o0#invoke", "xwa acb", "ewj0 f1o0", "p4b qbb", "t0u g1w", "t0u#l g1w#m",
            "yd01 fh51", "tpb0 wah0", "ijn0 qkr0", "j3c1 cph1", "dt51 a1b1", "lqf0#J fss#N",
            "grf1#e akk1#c", "x6z0 b741", "bu00 jx50", "au00 ix50", "au00#W0 ix50#W0", "au00#w1 ix50#v1",
            "vb6#z bqg#v", "p5y0 m431", "r5y0 o431", "sz2#l p0k1#q", "yau xbw", "nt51 j1b1",
            "ot51 k1b1", "xa01#f wd51#f", "kfi0 ico0", "fy91#f nad1#b", "nbf1#c i6l1#b",
            "v0v b0w", "wnd0 nx30", "yz6#invoke t41#I", "zsa0 ate0", "om50 ek90",
            "c1c0#o bq81#s", "xx91 o8a1", "io.sentry.compose.e io.sentry.compose.d", "nst usv",
            "g780 bxb");

    /**
     * Here "au00#W0" is renamed to V0 rather than kept as W0, as it is in the 2_632_128 table.
     */
    private static final Map<String, String> BUILD_2632129 = aliases("g5i0 pyn0", "g5i0#C pyn0#A", "a1q nqr",
            "k771 iec1", "pib0 s2h0", "akf n9g", "yjf m9g", "f5i0 oyn0", "b600 q850", "wjf k9g", "ec60 thb0", "qwj0 xsp0", "qwj0#R xsp0#Q",
            "ol2 jv2", "ol2#s jv2#q", "ol2#o jv2#n", "ew2 i63", "sw2 x63", "y6x rez", "p550 waa0", "vox0 fl21",
            "x3t0#c e9j1#t", "isv0#a iss#h", "mut#f cvv#g", "cja0#x cx7#s", "o500 g850", "bl7#F up81#Q",
            "kha0#a0 cx7#J", "qwj0#e1 xsp0#c1", "androidx.compose.ui.node.LayoutNode.N1 Q1",
            "qod1#f ddl1#d", "qod1#d dzn0#invoke", "xwa jbb", "ewj0 ezn0", "p4b zab", "t0u e2w", "t0u#l e2w#m",
            "yd01 eg51", "tpb0 u9h0", "ijn0 bjr0", "j3c1 yoh1", "dt51 r0b1", "lqf0#J iss#N",
            "grf1#e dkk1#b", "x6z0 s541", "bu00 kx50", "au00 jx50", "au00#W0 jx50#V0", "au00#w1 jx50#v1",
            "vb6#z ypg#v", "p5y0 x331", "r5y0 z331", "sz2#l csr#t", "yau pcw", "nt51 a1b1",
            "ot51 b1b1", "xa01#f tc51#f", "kfi0 kao0", "fy91#f aad1#b", "nbf1#c f6l1#b",
            "v0v x0w", "wnd0 fy30", "yz6#invoke mjq#I", "zsa0 jse0", "om50 dk90",
            "c1c0#o up81#s", "xx91 j8a1", "io.sentry.compose.e io.sentry.compose.d", "nst jtv",
            "g780 otu0");

    /**
     * This table maps "g780" only through "g780#invoke", so type("g780") is not remapped. It also
     * includes descriptive keys such as "flowNavigationHost#invoke", which resolve through the
     * same method and type lookups as the short keys.
     */
    private static final Map<String, String> BUILD_2632815 = aliases("g5i0 dep0", "g5i0#C dep0#A", "a1q j7s",
            "k771 xbe1", "pib0 rai0", "akf ehg", "yjf dhg", "f5i0 cep0", "b600 j660", "wjf bhg",
            "ec60 bgc0", "qwj0 c9r0", "qwj0#R c9r0#Q", "ol2 c03", "ol2#s c03#q", "ol2#o c03#n", "ew2 gb3",
            "sw2 tb3", "y6x yyz", "p550 c7b0", "vox0 ab41", "x3t0#c nb21#q0", "isv0#a hsb1#n", "mut#f dfw#g",
            "cja0#x u7f1#u", "o500 y560", "bl7#F lah1#L", "kha0#a0 imv#U", "qwj0#e1 c9r0#c1",
            "androidx.compose.ui.node.LayoutNode.N1 K1", "androidx.compose.ui.node.LayoutNode.o p",
            "qod1#f dnn1#d", "qod1#d j4m#invoke", "xwa zcb", "ewj0 rep0", "p4b glu0", "t0u rlw", "t0u#l rlw#m",
            "yd01 q871", "tpb0 mhi0", "ijn0 o1t0", "j3c1 aoj1", "dt51 lyc1", "lqf0#J txg#y", "grf1#e c9n1#b",
            "x6z0 ax51", "bu00 vu60", "au00 uu60", "au00#W0 uu60#W0", "au00#w1 uu60#v1", "vb6#z opg#x",
            "p5y0 it41", "r5y0 kt41", "sz2#l ofd0#j", "yau uvw", "nt51 uyc1", "ot51 vyc1",
            "xa01#f c571#f", "kfi0 hqp0", "fy91#f usw#d", "nbf1#c ren1#d", "v0v rkw", "zsa0 lzf0", "om50 xea0",
            "c1c0#o j0e0#u", "xx91 o4c1", "io.sentry.compose.e io.sentry.compose.d", "nst odw",
            "g780#invoke t52#invoke", "yz6#invoke luk1#h", "wnd0 x2o0",
            "flowNavigationHost#invoke qhm0#invoke", "flowNavigationFade#apply j0e0#M",
            "flowNavigationBackground#compose rhm0#a", "flowNavigationBar#compose cim0#c",
            "flowNavigationFadeElement n660", "flowNavigationFadeNode wpc", "flowNavigationFadeBuilder k8b",
            "flowHomeContent#compose sg0#t", "flowHomeKeyboard#invoke rol#invoke",
            "flowInputPanelHost#compose wln1#a", "flowInputPanel#compose t53#u",
            "flowComposerFooterTag#apply lai0#f", "flowEmptyModifier aep0",
            "flowConversationBottom#compose dfw#a", "flowDotConversation#invoke he71#invoke",
            "flowDirectorySearchGradient#apply wom1#p", "flowDirectorySearch#compose a1n1#c",
            "flowElevatedStyle wz51");
}
