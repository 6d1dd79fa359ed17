/*
 * Jackson model of a WhisperX result. It holds a list of segments, each with start and end, text,
 * an optional speaker label and its own words. It also holds a flat list of all word segments
 * under "word_segments" and the detected language. Private fields bind through the public getters
 * and setters, and nested types repeat this pattern.
 */
package de.zendalio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@ApiModel
public class WhisperXResponse implements TranscriptionPayload {
    /**
     * Segments in response order, each holding its own list of SegmentWord.
     */
    private List<Segment> segments;
    /**
     * Mapped from the snake-case JSON name. It reuses the nested WordSegment type, which is
     * declared inside Segment but used only for this flat top-level list.
     */
    @JsonProperty("word_segments")
    private List<Segment.WordSegment> wordSegments;
    /**
     * Language code as a plain string, null when the response has none.
     */
    private String language;

    @ApiModel
    public static class Segment {
        /**
         * Primitive doubles, so a missing segment start or end reads as 0.0, unlike the boxed word
         * timings below.
         */
        private double start;
        private double end;
        private String text;
        /**
         * Words inside this segment; null when the response gives no per-word detail.
         */
        private List<SegmentWord> words;
        /**
         * Speaker label kept as a raw string, null when the response assigns no speaker.
         */
        private String speaker;

        public double getStart() {
            return start;
        }

        public void setStart(double start) {
            this.start = start;
        }

        public double getEnd() {
            return end;
        }

        public void setEnd(double end) {
            this.end = end;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public List<SegmentWord> getWords() {
            return words;
        }

        public void setWords(List<SegmentWord> words) {
            this.words = words;
        }

        public String getSpeaker() {
            return speaker;
        }

        public void setSpeaker(String speaker) {
            this.speaker = speaker;
        }

        @ApiModel
        public static class WordSegment {
            private String word;
            /**
             * Boxed, so a word without timing or score stays null rather than 0.0, and callers
             * must check for null before unboxing.
             */
            private Double start;
            private Double end;
            private Double score;
            private String speaker;

            public String getWord() {
                return word;
            }

            public void setWord(String word) {
                this.word = word;
            }

            public Double getStart() {
                return start;
            }

            public void setStart(Double start) {
                this.start = start;
            }

            public Double getEnd() {
                return end;
            }

            public void setEnd(Double end) {
                this.end = end;
            }

            public Double getScore() {
                return score;
            }

            public void setScore(Double score) {
                this.score = score;
            }

            public String getSpeaker() {
                return speaker;
            }

            public void setSpeaker(String speaker) {
                this.speaker = speaker;
            }
        }

        @ApiModel
        public static class SegmentWord {
            private String word;
            private Double start;
            private Double end;
            private Double score;
            /**
             * Per-word speaker label, null when the word has no speaker assignment.
             */
            private String speaker;

            public String getWord() {
                return word;
            }

            public void setWord(String word) {
                this.word = word;
            }

            public Double getStart() {
                return start;
            }

            public void setStart(Double start) {
                this.start = start;
            }

            public Double getEnd() {
                return end;
            }

            public void setEnd(Double end) {
                this.end = end;
            }

            public Double getScore() {
                return score;
            }

            public void setScore(Double score) {
                this.score = score;
            }

            public String getSpeaker() {
                return speaker;
            }

            public void setSpeaker(String speaker) {
                this.speaker = speaker;
            }
        }
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public void setSegments(List<Segment> segments) {
        this.segments = segments;
    }

    public List<Segment.WordSegment> getWordSegments() {
        return wordSegments;
    }

    public void setWordSegments(List<Segment.WordSegment> wordSegments) {
        this.wordSegments = wordSegments;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
