# Stand-in for the IxLoad Tcl package, not IxLoad: the test controller and repository calls
# that ixia.core.TclWrapper makes. A repository (.rxf) is a text file of test names, one a line;
# a run sends no traffic, and its reports say what ran and when.
package provide IxLoad 1.0
puts "IxLoad stand-in: TEST SERVER INIT"

namespace eval ::ixload {
	variable count 0
}

# ::IxLoad new CLASS ?-option value ...?: a new object, which is a command
proc ::IxLoad {op class args} {
	set object ::ixload::$class[incr ::ixload::count]
	interp alias {} $object {} ::ixload::$class $object
	::ixload::$class $object new {*}$args
	return $object
}

proc ::ixload::ixRepository {self call args} {
	upvar #0 $self my
	switch -- $call {
		new {
			set my(file) [dict get $args -name]
			set f [open $my(file)]
			set my(tests) [lsearch -all -inline -not [split [read $f] \n] {}]
			close $f
			puts "Repository $my(file): SYNC done, [llength $my(tests)] test(s)"
		}
		testList(0).cget {
			return [lindex $my(tests) 0]
		}
		testList.getItem {
			set name [lindex $args 0]
			if {$name ni $my(tests)} {
				error "no test \"$name\" in $my(file)"
			}
			return [dict create name $name repository $my(file)]
		}
		default {
			error "ixRepository has no call \"$call\""
		}
	}
}

proc ::ixload::ixTestController {self call args} {
	upvar #0 $self my
	switch -- $call {
		new {
			array set my {busy 0 dir . run {}}
		}
		setResultDir {
			set my(dir) [lindex $args 0]
		}
		run {
			set my(run) [dict replace [lindex $args 0] started [clock format [clock seconds]]]
			set my(busy) 1
			puts "Successfully took ownership on the ports"
			# the network comes up a moment later, and the traffic 3 s after it
			after 1500 {catch {puts "Network: GratARP (GratARP) : Configured"}}
			after 4500 {catch {puts "Traffic: HTTP client : Activated"}}
		}
		stopRun {
			set my(busy) 0
			puts "************** Exit run of [dict get $my(run) name]"
		}
		isBusy {
			# the controller takes a second to answer
			after 1000
			return $my(busy)
		}
		generateReport {
			::ixload::report $my(dir)/IxLoadDetailedReport $my(run)
		}
		default {
			error "ixTestController has no call \"$call\""
		}
	}
	return
}

# Writes BASE.pdf, then BASE.html, from a run's name, repository and start
proc ::ixload::report {base run} {
	file mkdir [file dirname $base]
	set lines [list "IxLoad detailed report"]
	dict for {key value} $run {
		lappend lines "$key: $value"
	}
	set text "BT /F1 12 Tf 72 720 Td"
	foreach line $lines {
		append text " ([string map {\\ \\\\ ( \\( ) \\)} $line]) Tj 0 -16 Td"
	}
	append text " ET"
	set pdf "%PDF-1.4\n"
	set xref "xref\n0 6\n0000000000 65535 f \n"
	set n 0
	foreach object [list "<</Type/Catalog/Pages 2 0 R>>" "<</Type/Pages/Kids\[3 0 R\]/Count 1>>" \
			"<</Type/Page/Parent 2 0 R/MediaBox\[0 0 612 792\]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>" \
			"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" \
			"<</Length [string length $text]>>\nstream\n$text\nendstream"] {
		append xref [format "%010d 00000 n \n" [string length $pdf]]
		append pdf "[incr n] 0 obj\n$object\nendobj\n"
	}
	append pdf "${xref}trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n[string length $pdf]\n%%EOF\n"
	set f [open $base.pdf wb]
	puts -nonewline $f $pdf
	close $f
	set f [open $base.html w]
	puts $f "<html><body><h1>[lindex $lines 0]</h1>"
	foreach line [lrange $lines 1 end] {
		puts $f "<p>[string map {& &amp; < &lt; > &gt;} $line]</p>"
	}
	puts $f "</body></html>"
	close $f
}
