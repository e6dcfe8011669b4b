package com.mivorio.dev665279.app933710;

/** Watcher of a track's cache state; the radio screens only keep a (null) reference to one. */
final class CacheStateObserver {
}
