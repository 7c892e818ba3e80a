// Stand-in for Cimulink's ComponentTypeId: names a kind of circuit component ("namespace:path").
package com.brabefen.synaxis.foundation.cimulink.core.component;

public record ComponentTypeId(String value) {
    public static ComponentTypeId of(String value) {
        return new ComponentTypeId(value);
    }
}
