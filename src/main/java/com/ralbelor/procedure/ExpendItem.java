/*
 * A pair of title and value texts, shown per row by the medication adapter.
 */
package com.ralbelor.procedure;

class ExpendItem {
    String title;
    String value;

    ExpendItem(String title, String value) {
        this.title = title;
        this.value = value;
    }
}
