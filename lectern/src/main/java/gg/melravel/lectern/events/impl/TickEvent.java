package gg.melravel.lectern.events.impl;

/** Posted once per client tick. */
public class TickEvent {
}
