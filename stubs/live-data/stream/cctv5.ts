stand-in stream cctv5
