package com.stambia.app.model.base;

/**
 * Who may see a navigator folder; stored by name.
 */
public enum Access {
    /**
     * Stored by name, so renaming a constant orphans existing rows, while reordering does not.
     */
    PUBLIC, PRIVATE
}
