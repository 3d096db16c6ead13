stand-in stream news-1
