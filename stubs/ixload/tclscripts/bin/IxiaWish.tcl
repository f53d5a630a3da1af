# Stand-in for IxLoad's IxiaWish.tcl, not IxLoad: makes the stand-in IxLoad package findable.
package ifneeded IxLoad 1.0 [list source [file join [file dirname [file dirname [file dirname [file normalize [info script]]]]] IxLoad.tcl]]
