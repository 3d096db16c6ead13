stand-in stream share2
