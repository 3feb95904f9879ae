/*
 * Common empty base type that AppModel and ServerModel both extend.
 */
package com.fennovel.servermonitorcore.model;

public class Model {
}
