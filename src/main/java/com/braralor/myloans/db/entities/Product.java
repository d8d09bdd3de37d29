package com.braralor.myloans.db.entities;

/**
 * A product with its price, as ProductAdapter lists it.
 */
public class Product {

    private final String name;
    private final float price;

    public Product(String name, float price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }
}
