(ns ixravan.util.data
  (:require [clojure.java.io :as io]))

;; Binds sym to the file f and runs body only when that file exists; nil otherwise.
(defmacro with-existing-file [[sym f] & body]
  `(let [~sym (io/file ~f)]
     (when (.exists ~(with-meta sym {:tag 'java.io.File}))
       ~@body)))
