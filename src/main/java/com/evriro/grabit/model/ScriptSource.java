package com.evriro.grabit.model;

/**
 * The constant names match the SQLScriptSource values of the JSON config.
 */
public enum ScriptSource {
    database,
    gitserver,
    singleFile,
    directory
}
