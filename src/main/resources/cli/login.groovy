// Login script of the CLI shell (CRaSH): the welcome text of a session and its prompt.
welcome = { -> "Norvanix media server CLI. Type help for the commands.\n" }

prompt = { -> "% " }
