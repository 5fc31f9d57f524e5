/*
 * Groups four LabGray masks, core, excl, band and ringExcl, used when judging a slot.
 */
package com.zenvotor.app.core

class LabSlotMasks(val core: LabGray, val excl: LabGray, val band: LabGray, val ringExcl: LabGray)
