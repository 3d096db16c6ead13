stand-in stream hunan
