stand-in stream guangdong
