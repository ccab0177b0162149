/*
 * Immutable wrapper around a single int, used by MessageSchema to tag its entity types.
 */
package com.mibeto.sms.models;

public final class TypeTag {

    public final int value;

    public TypeTag(int value) {
        super();

        this.value = value;
    }
}
