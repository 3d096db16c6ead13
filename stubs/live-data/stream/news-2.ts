stand-in stream news-2
