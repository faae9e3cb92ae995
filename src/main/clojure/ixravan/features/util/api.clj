;; Ring responses and paging shared by the API handlers.
(ns ixravan.features.util.api
  (:require [ixravan.features.analysis.util :as analysis-util]
            [slingshot.slingshot :refer [try+]]))

(def default-page-limit 20)

(defn ok [body]
  {:status 200 :body body})

(defn created [body]
  {:status 201 :body body})

;; A slingshot map thrown with :type :not-found answers 404 with its :message; anything else thrown
;; answers 400 with the message of the throw.
(defmacro with-exceptions-as-bad-request [& body]
  `(try+
    ~@body
    (catch [:type :not-found] {:keys [~'message]}
      {:status 404 :body {:error ~'message}})
    (catch Object _#
      {:status 400 :body {:error (:message ~'&throw-context)}})))

;; Pages items as paginated-ordered-data does, with a nil page or page-limit falling back to 1 and
;; default-page-limit, and runs processing-fn over the items of the page only.
(defn paginated-list-result [items {:keys [page page-limit list-kw processing-fn]}]
  (ok (update (analysis-util/paginated-ordered-data items {:page      (or page 1)
                                                           :page-size (or page-limit default-page-limit)
                                                           :results-k list-kw})
              list-kw
              #(mapv processing-fn %))))
