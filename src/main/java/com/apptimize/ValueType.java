/*
 * A plain tag enum with no fields or methods of its own.
 */
package com.apptimize;

/**
 * The kind of operand an operator takes.
 */
enum ValueType {
    VALUE, LIST, SET, ATTRIBUTES, RULES, KEY, UNDEFINED
}
