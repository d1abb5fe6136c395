// Stand-in for the MOGA SDK's StateEvent: a change of controller state.
package com.bda.controller;

public final class StateEvent {
}
