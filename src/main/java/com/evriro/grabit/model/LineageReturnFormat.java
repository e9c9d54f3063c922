/*
 * The three lineage output formats, with lowercase constant names.
 */
package com.evriro.grabit.model;

public enum  LineageReturnFormat {
   json,
   csv,
   graphml
}
