stand-in stream sztv
