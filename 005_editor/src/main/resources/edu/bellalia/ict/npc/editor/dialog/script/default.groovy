// Called for each question: answers with the best answer the classifier accepts, if any.
def question(session, event) {
    def answers = session.findAnswers(event.utterance)
    if (!answers.isEmpty()) {
        session.answer(event, answers[0])
    }
}
