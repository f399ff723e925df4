package com.belvinor.parse;

/** A row of a menu list: a MenuCategory or a SubMenu. */
public interface MultiTierMenu {
}
