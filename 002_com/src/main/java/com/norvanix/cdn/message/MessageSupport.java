/*
 * Maps CDN protocol version strings to the message classes each version handles. A static block
 * builds cumulative sets, each one copying the previous version's set before adding its new types.
 * isSupported then looks the class up in the set chosen by the version string. CURRENT holds the
 * same classes as the 2.5 set and serves versions beyond the listed ones.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.config.CDN_VERSION;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MessageSupport {

    private static final Set<Class> V2 = new HashSet<>();
    private static final Set<Class> V2_1 = new HashSet<>();
    private static final Set<Class> V2_2 = new HashSet<>();
    private static final Set<Class> V2_3 = new HashSet<>();
    private static final Set<Class> V2_4 = new HashSet<>();
    private static final Set<Class> V2_5 = new HashSet<>();
    private static final Set<Class> CURRENT = new HashSet<>();


    static {
        V2.addAll(Arrays.asList(
                Ping.class,
                Pong.class,
                NodeRefresh.class,
                RoleRefresh.class,
                RouteRefresh.class,
                RouteUpdate.class
        ));


        // This copy must come after V2 is filled above; the order of the static block is what
        // makes each later set a superset of the earlier one.
        V2_1.addAll(V2);
        V2_1.addAll(Arrays.asList(
                ExtendedRouteRefresh.class,
                ExtendedRouteUpdate.class,
                GroupRefresh.class,
                ProfileUpdate.class,
                StateRefresh.class,
                VersionRefresh.class
        ));

        V2_2.addAll(V2_1);
        V2_2.addAll(Arrays.asList(
                StreamAccessListUpdate.class,
                StreamAccessListRefresh.class,
                StreamAccessListNodeIdUpdate.class
        ));

        V2_3.addAll(V2_2);
        V2_3.addAll(Arrays.asList(
                RouteCalculationRequest.class,
                RouteCalculationResponse.class
        ));

        V2_4.addAll(V2_3);
        V2_4.add(ACK.class);

        V2_5.addAll(V2_4);
        V2_5.add(NodeRemove.class);

        CURRENT.addAll(V2_5);
    }

    /**
     * Checks if message class is supported by cdn version
     */
    public static boolean isSupported(Class messageClass, String version) {


        // Exact text match: "2" or "2.0.1" skip these cases and go to the default branch, and a
        // null version makes the switch throw NullPointerException.
        switch (version) {
            case "2.0":
                return V2.contains(messageClass);
            case "2.1":
                return V2_1.contains(messageClass);
            case "2.2":
                return V2_2.contains(messageClass);
            case "2.3":
                return V2_3.contains(messageClass);
            case "2.4":
                return V2_4.contains(messageClass);
            case "2.5":
                return V2_5.contains(messageClass);
            default:
                // Here CURRENT is used when CDN_VERSION.equalOrGreater accepts the version against
                // 2.5; otherwise nothing is supported. Example: ACK.class gives false for "2.3"
                // and true for "2.4".
                if (CDN_VERSION.equalOrGreater(version, "2.5")) {
                    return CURRENT.contains(messageClass);
                }

                return false;
        }

    }

}
