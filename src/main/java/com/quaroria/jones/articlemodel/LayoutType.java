/*
 * Read from the article's layout attribute, VERTICAL when absent; it decides how tiles are
 * stacked.
 */
package com.quaroria.jones.articlemodel;

/**
 * The direction in which the tiles of a fixed-layout article follow each other.
 */
public enum LayoutType {
    HORIZONTAL,
    VERTICAL
}
