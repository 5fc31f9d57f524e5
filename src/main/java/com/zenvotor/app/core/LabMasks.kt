/*
 * Pairs two LabGray planes, maskRaw and maskMorph, as one result value.
 */
package com.zenvotor.app.core

class LabMasks(val maskRaw: LabGray, val maskMorph: LabGray)
