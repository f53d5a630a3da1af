# Stand-in for IxLoad's Tcl API server, not IxLoad: "tclsh server.tcl PORT" listens on
# 127.0.0.1:PORT. Each connection gets a fresh interpreter that evaluates every line it
# receives; what it prints and any non-empty result go back, an error as "Error: ...".
# "exit" closes that connection only.

proc send {chan text} {
	puts -nonewline $chan $text
	flush $chan
}

# A session's puts: text for stdout goes back over the connection, to any other channel as usual
proc say {chan session args} {
	if {[llength $args] > 1 && [lindex $args end-1] ni {-nonewline stdout}} {
		return [interp invokehidden $session puts {*}$args]
	}
	send $chan [lindex $args end][expr {[lindex $args 0] eq "-nonewline" ? "" : "\n"}]
}

proc hangup {chan session} {
	catch {close $chan}
	catch {interp delete $session}
}

# exit ends the connection once the line that called it is done
proc bye {chan session} {
	after idle [list hangup $chan $session]
	return
}

proc serve {chan session} {
	if {[gets $chan line] < 0} {
		if {[eof $chan]} {
			hangup $chan $session
		}
		return
	}
	# IxLoad runs on Windows, where a backslash in a path is a separator
	set line [string map {\\ /} $line]
	if {[catch {interp eval $session $line} result]} {
		send $chan "Error: $result\n"
	} elseif {$result ne ""} {
		send $chan "$result\n"
	}
}

proc accept {chan address port} {
	set session [interp create]
	interp hide $session puts
	interp alias $session puts {} say $chan $session
	interp alias $session exit {} bye $chan $session
	fconfigure $chan -blocking 0 -translation {auto lf}
	fileevent $chan readable [list serve $chan $session]
}

socket -server accept -myaddr 127.0.0.1 [lindex $argv 0]
puts "IxLoad Tcl API stand-in listening on 127.0.0.1:[lindex $argv 0]"
flush stdout
vwait forever
