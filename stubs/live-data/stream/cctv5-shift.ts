stand-in stream cctv5-shift
