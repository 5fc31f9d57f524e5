/*
 * Enum of four named steps; it carries no data or behaviour.
 */
package com.zenvotor.app.core

enum class LeaveStep { EMERGENCY_VOID, SELF_FORFEIT, DONE, REFUSED }
