/*
 * Holds the player's editable private details and a nested shipping address as plain mutable beans
 * that are changed through setters and serialized whole. The birth date stays a string, and PARSER
 * is the shared format for turning it into a Date and back. None of the setters check their
 * values.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The user's private details, used for withdrawals and prize shipping. Sent back whole on update.
 */
public class UserPersonalInfo {
    /**
     * Format of birthDate, e.g. 1990-07-31.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Expose private String firstName;
    @Expose private String lastName;
    @Expose private String phoneNumber;
    /**
     * Held as text; PARSER.parse turns it into a Date when one is needed.
     */
    @Expose private String birthDate;
    /**
     * Never null when the JSON leaves it out, so callers can fill it in.
     */
    @Expose private Address shippingAddress = new Address();

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Null when the user never gave one.
     */
    public String getBirthDate() {
        return birthDate;
    }

    /**
     * Stores the string as given; formatting a Date with PARSER keeps it in yyyy-MM-dd.
     */
    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Replaces the whole address object, and null is accepted, so after such a call
     * getShippingAddress can return null despite the field's default.
     */
    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * A postal address; country is the two-letter region code, e.g. US.
     */
    public static class Address {
        @Expose private String addressLineOne;
        @Expose private String addressLineTwo;
        @Expose private String city;
        @Expose private String state;
        @Expose private String zip;
        /**
         * Nothing here checks the length or case of the code.
         */
        @Expose private String country;

        public String getAddressLineOne() {
            return addressLineOne;
        }

        public void setAddressLineOne(String addressLineOne) {
            this.addressLineOne = addressLineOne;
        }

        public String getAddressLineTwo() {
            return addressLineTwo;
        }

        public void setAddressLineTwo(String addressLineTwo) {
            this.addressLineTwo = addressLineTwo;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZip() {
            return zip;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}
