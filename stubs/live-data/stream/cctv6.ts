stand-in stream cctv6
