stand-in stream cctv1
