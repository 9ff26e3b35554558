/*
 * Stand-in for the Velocity API type com.velocitypowered.api.plugin.annotation.DataDirectory: marks
 * the injected Path that is the plugin's own data folder (plugins/<id>). Kept at run time, as an
 * injector reads it. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The plugin's data folder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface DataDirectory {
}
