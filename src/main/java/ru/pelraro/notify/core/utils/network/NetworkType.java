/*
 * Connection kinds compared against the reported network state; NONE marks no connection.
 */
package ru.pelraro.notify.core.utils.network;

public enum NetworkType { NONE, CONNECTING, WIFI, CELLULAR, ROAMING }
