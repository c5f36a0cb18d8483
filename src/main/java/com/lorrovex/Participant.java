/*
 * A serializable participant record holding a phone number, an id and a name. It is equal and
 * hashed by id together with phone number, and prints as its name.
 */
package com.lorrovex;

import java.io.Serializable;
import java.util.Objects;

public class Participant implements Serializable {
    static final long serialVersionUID = 101;

    private String phoneNumber = "";
    private String id = "";
    private String name = "";

    public String getPhoneNumber() {
        // A null phone number is replaced with "" on read, so equals and hashCode never see null
        // here.
        if (phoneNumber == null)
            phoneNumber = "";
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Both id and phone number must match, and name is ignored. A null id on this object
        // throws NullPointerException.
        return o instanceof Participant && id.contentEquals(((Participant) o).getId()) && getPhoneNumber().contentEquals(((Participant) o).getPhoneNumber());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal participants share a hash.
        return Objects.hash(id, getPhoneNumber());
    }

    @Override
    public String toString() {
        return name;
    }

}
