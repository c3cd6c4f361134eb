/*
 * Holds a store product's id and its display price, both fixed once built.
 */
package com.quaroria.jones.purchasing;

/**
 * A product as the store sells it: its id and its price, formatted for display.
 */
public class Product {
    public final String id;
    public final String price;

    public Product(String id, String price) {
        this.id = id;
        this.price = price;
    }
}
