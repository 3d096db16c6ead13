cctv5 second source
